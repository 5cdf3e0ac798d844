-- Connects the first paired PIN pad through the Callelia terminal service and initializes it;
-- the PIN pad stand-in prints the exchange (the script sets no done: the run ends at lua.seconds).
local library = require "plugin.library"
library.Callelia(1)
