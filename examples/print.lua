-- The five printing functions, each with a receipt of two lines; the stand-in printers print them.
local library = require "plugin.library"
local receipt = "Чек № 7: Хлеб 25.00\nReceipt 7: Bread 25.00"
print("printDirect", library.printDirect("127.0.0.1", receipt))
print("printBTDirect", library.printBTDirect("BT Printer", receipt))
print("printBitmap", library.printBitmap(0, "", "examples/logo.png"))
print("printEpson", library.printEpson("127.0.0.1", receipt))
print("printSunmi", library.printSunmi(receipt))
-- no call reports back: the app runs on for five seconds while they print
local stop = os.time() + 5
setmetatable(_G, {__index = function(_, name) if name == "done" then return os.time() >= stop end end})
