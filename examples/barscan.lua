-- Scans one barcode and prints the event that comes back.
-- The camera sees the picture named by -Dcamera.image; -Duser=back dismisses the scanner instead.
local barscan = require "plugin.barscan"
barscan.addMask()
barscan.show(function(event)
  print("barscan: " .. event.name .. ", provider " .. event.provider .. ", isError " .. tostring(event.isError)
    .. ", response " .. event.response)
  done = true
end)
print("scanner shown")
