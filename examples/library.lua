-- The library's own functions, each against its stand-in; callbacks print what they get.
local lib = require "plugin.library"
local receipt = "Чек № 9: Чай 2 x 12.50\nTOTAL 25.00"
print("Logger", lib.Logger(1))
print("printUsb", lib.printUsb(receipt, "2", "", "1D 56 41 10", "1B 70 00 19 FA"))
print("scaleFunction", lib.scaleFunction(function(line) print("scale callback", line) end, "0", "SCALE-BT"))
print("MINIFP", lib.MINIFP({"1::Tea::2000::1250", "2::Cake::1000::320"}, 1))
print("STBOX", lib.STBOX({"5::Tea::1250::200::0::1", "7::Cake::320::100::20::2"}, 1, "127.0.0.1", 0, 50))
print("httpRequest", lib.httpRequest(function(body) print("http callback", body) end,
  "http://127.0.0.1:8480/orders", "Bearer 42", '{"receipt":9,"total":25.00}'))
print("checkInternet", lib.checkInternet(function(up) print("internet callback", up) end))
print("orientation", lib.orientation("0"), lib.orientation("1"))
print("enableWIFISPOT", lib.enableWIFISPOT())
lib.checkDMVC(function(installed) print("checkDMVC callback", installed) end)
print("YODOFunction", lib.YODOFunction(function(result) print("yodo callback", result) end, "25.00"))
-- the app runs on for five seconds while the devices answer
local stop = os.time() + 5
setmetatable(_G, {__index = function(_, name) if name == "done" then return os.time() >= stop end end})
