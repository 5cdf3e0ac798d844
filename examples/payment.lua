-- paymentPayme: pays an amount with the card in the reader, prints the slip, then reverses the
-- payment. The stand-in payment API knows the merchant 380501234567 with the password "secret".
local library = require "plugin.library"
local amount = tonumber(os.getenv("AMOUNT") or "12.50")

local function payme(isReversal, transactionId, callback)
  library.paymentPayme(callback, amount, "", "app-token", "380501234567", "secret",
    "buyer@example.com", "380671112233", isReversal, transactionId)
end

payme(0, "", function(json, transactionId)
  print("purchase: " .. json .. " " .. transactionId)
  if transactionId == "" then done = true return end
  payme(1, transactionId, function(json)
    print("reversal: " .. json)
    done = true
  end)
end)
