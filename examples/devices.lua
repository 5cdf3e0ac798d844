-- The device functions of plugin.library: a weight from the CAS scale, two receipts and a report
-- from the MSPOS fiscal core, two requests to the ITG device manager. Each step starts the next.
local library = require "plugin.library"
local steps = {
  function(next) library.scaleCAS(function(weight) print("scaleCAS: " .. weight); next() end, "0", "CAS-SCALE") end,
  function(next) library.MSPOSFiscalCore(function(reply, err) print("MSPOSFiscalCore: " .. tostring(reply) .. " " .. tostring(err)); next() end,
    '{"command":"sale","items":[{"name":"Tea","price":2.50,"qty":2},{"name":"Cake","price":3.20,"qty":1}]}') end,
  function(next) library.MSPOSFiscalCore(function(reply, err) print("MSPOSFiscalCore: " .. tostring(reply) .. " " .. tostring(err)); next() end,
    '{"command":"report"}') end,
  function(next) library.ITGDeviceManager(function(answer) print("ITGDeviceManager: " .. answer); next() end,
    '{"command":"connect","device":"printer"}') end,
  function(next) library.ITGDeviceManager(function(answer) print("ITGDeviceManager: " .. answer); next() end,
    '{"command":"status"}') end,
}
local function run(i)
  if steps[i] then steps[i](function() run(i + 1) end) else done = true end
end
run(1)
