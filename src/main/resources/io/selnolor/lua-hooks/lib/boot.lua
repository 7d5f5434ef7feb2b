-- Booted into the agent's Lua VM by VM.boot: the globals that VM and Request call.

-- Runs a hook handler with args as its globals, so what the handler sets stays in args and never
-- reaches the VM's globals; the standard library is still read through _G. A handler error is
-- raised to the caller, where the agent reports it.
function sandboxed_call(fn, args)
  local env = setmetatable(args or {}, { __index = _G })
  setfenv(fn, env)
  return fn()
end

local char, floor, concat = string.char, math.floor, table.concat

-- n as count big-endian bytes
local function uint(n, count)
  local out = {}
  for i = count, 1, -1 do
    out[i] = char(n % 256)
    n = floor(n / 256)
  end
  return concat(out)
end

local function float64(x)
  local sign = 0
  if x < 0 or (x == 0 and 1 / x < 0) then
    sign, x = 128, -x
  end
  local e, f
  if x ~= x then
    e, f = 0x7FF, 1
  elseif x == math.huge then
    e, f = 0x7FF, 0
  elseif x == 0 then
    e, f = 0, 0
  else
    local m, exp = math.frexp(x)
    e = exp + 1022
    if e <= 0 then
      e, f = 0, x * 2 ^ 1074
    else
      f = (m * 2 - 1) * 2 ^ 52
    end
  end
  return "\203" .. char(sign + floor(e / 16), (e % 16) * 16 + floor(f / 2 ^ 48)) .. uint(f % 2 ^ 48, 6)
end

local function integer(x)
  if x >= 0 then
    if x < 128 then return char(x)
    elseif x < 2 ^ 8 then return "\204" .. uint(x, 1)
    elseif x < 2 ^ 16 then return "\205" .. uint(x, 2)
    elseif x < 2 ^ 32 then return "\206" .. uint(x, 4)
    else return "\207" .. uint(x, 8) end
  end
  if x >= -32 then return char(x + 256)
  elseif x >= -2 ^ 7 then return "\208" .. uint(x + 2 ^ 8, 1)
  elseif x >= -2 ^ 15 then return "\209" .. uint(x + 2 ^ 16, 2)
  elseif x >= -2 ^ 31 then return "\210" .. uint(x + 2 ^ 32, 4) end
  local high = floor(x / 2 ^ 32)
  return "\211" .. uint(high + 2 ^ 32, 4) .. uint(x - high * 2 ^ 32, 4)
end

local function header(n, small, fix, op16, op32)
  if n < small then return char(fix + n)
  elseif n < 2 ^ 16 then return op16 .. uint(n, 2)
  else return op32 .. uint(n, 4) end
end

local function pack(value, out)
  local kind = type(value)
  if kind == "nil" then
    out[#out + 1] = "\192"
  elseif kind == "boolean" then
    out[#out + 1] = value and "\195" or "\194"
  elseif kind == "number" then
    if value == floor(value) and value > -2 ^ 63 and value < 2 ^ 64 then
      out[#out + 1] = integer(value)
    else
      out[#out + 1] = float64(value)
    end
  elseif kind == "table" then
    local count, length = 0, #value
    for _ in pairs(value) do count = count + 1 end
    if count > 0 and count == length then
      out[#out + 1] = header(length, 16, 0x90, "\220", "\221")
      for i = 1, length do pack(value[i], out) end
    else
      out[#out + 1] = header(count, 16, 0x80, "\222", "\223")
      for k, v in pairs(value) do
        pack(k, out)
        pack(v, out)
      end
    end
  else
    value = tostring(value)
    local n = #value
    if n < 32 then out[#out + 1] = char(0xA0 + n)
    elseif n < 2 ^ 8 then out[#out + 1] = "\217" .. uint(n, 1)
    else out[#out + 1] = header(n, 0, 0, "\218", "\219") end
    out[#out + 1] = value
  end
end

-- MessagePack bytes of data, as Request.encodeData sends them.
function encode(data)
  local out = {}
  pack(data, out)
  return concat(out)
end
