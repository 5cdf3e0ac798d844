package com.naef.jnlua;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

/**
 * Stand-in for JNLua's LuaState (the real one ships with the Corona engine): JNLua's stack API over
 * a real Lua, LuaJ, with only the members that this project calls.
 *
 * Each call of a Java function from Lua gets its own stack frame, its arguments at 1..n, and the
 * function's results are taken from the top of it. Frames are kept per thread, since several
 * functions touch the state from worker threads; a thread outside any call works on a frame of its
 * own.
 */
public class LuaState {
	/** The pseudo-index of the registry, as JNLua numbers it. */
	public static final int REGISTRYINDEX = -10000;

	private final Globals globals = JsePlatform.standardGlobals();
	private final LuaTable registry = new LuaTable();
	private final ThreadLocal<List<LuaValue>> frame = ThreadLocal.withInitial(ArrayList::new);
	private int lastRef = 0;
	private boolean open = true;

	public boolean isOpen() {
		return open;
	}

	public void close() {
		open = false;
	}

	// ---- reading the stack

	private List<LuaValue> stack() {
		return frame.get();
	}

	private int absIndex(int index) {
		return index > 0 || index == REGISTRYINDEX ? index : stack().size() + index + 1;
	}

	private LuaValue value(int index) {
		if (index == REGISTRYINDEX) {
			return registry;
		}
		int i = absIndex(index);
		List<LuaValue> s = stack();
		return i >= 1 && i <= s.size() ? s.get(i - 1) : null;
	}

	private LuaValue valueOrNil(int index) {
		LuaValue v = value(index);
		return v == null ? LuaValue.NIL : v;
	}

	/** The type of the value at index, or null for an index that holds nothing. */
	public LuaType type(int index) {
		LuaValue v = value(index);
		return v == null ? null : LuaType.values()[v.type()];
	}

	/** A string or a number as text; null for any other value. */
	public String toString(int index) {
		LuaValue v = valueOrNil(index);
		return v.isstring() ? v.tojstring() : null;
	}

	public double toNumber(int index) {
		return valueOrNil(index).tonumber().todouble();
	}

	public int toInteger(int index) {
		return (int) valueOrNil(index).tonumber().tolong();
	}

	public boolean toBoolean(int index) {
		return valueOrNil(index).toboolean();
	}

	private LuaRuntimeException badArgument(int index, String expected) {
		LuaType got = type(index);
		return new LuaRuntimeException("bad argument #" + index + " (" + expected + " expected, got "
				+ (got == null ? "no value" : got.displayText()) + ")");
	}

	public String checkString(int index) {
		String s = toString(index);
		if (s == null) {
			throw badArgument(index, "string");
		}
		return s;
	}

	public double checkNumber(int index) {
		LuaValue n = valueOrNil(index).tonumber();
		if (n.isnil()) {
			throw badArgument(index, "number");
		}
		return n.todouble();
	}

	public void checkType(int index, LuaType type) {
		if (type(index) != type) {
			throw badArgument(index, type.displayText());
		}
	}

	// ---- changing the stack

	private void push(LuaValue v) {
		stack().add(v);
	}

	private LuaValue popValue() {
		List<LuaValue> s = stack();
		return s.remove(s.size() - 1);
	}

	public void pushString(String s) {
		push(s == null ? LuaValue.NIL : LuaValue.valueOf(s));
	}

	public void pushBoolean(boolean b) {
		push(LuaValue.valueOf(b));
	}

	public void pushNumber(double n) {
		push(LuaValue.valueOf(n));
	}

	public void pushInteger(int n) {
		push(LuaValue.valueOf(n));
	}

	public void pushNil() {
		push(LuaValue.NIL);
	}

	public void pushValue(int index) {
		push(valueOrNil(index));
	}

	public void pushJavaFunction(JavaFunction function) {
		push(wrap(function));
	}

	public void newTable() {
		push(new LuaTable());
	}

	public void pop(int count) {
		List<LuaValue> s = stack();
		if (count < 0 || count > s.size()) {
			throw new IllegalArgumentException("illegal count");
		}
		s.subList(s.size() - count, s.size()).clear();
	}

	/** Moves the top value to index, shifting the values above it up. */
	public void insert(int index) {
		int i = absIndex(index);
		stack().add(i - 1, popValue());
	}

	// ---- tables and globals

	public void getGlobal(String name) {
		push(globals.get(name));
	}

	public void setGlobal(String name) {
		globals.set(name, popValue());
	}

	public void getField(int index, String key) {
		push(valueOrNil(index).get(key));
	}

	/** Pops the top value into the table at index under key. */
	public void setField(int index, String key) {
		LuaValue table = valueOrNil(index);
		table.set(key, popValue());
	}

	public void rawGet(int index, int key) {
		push(valueOrNil(index).rawget(key));
	}

	/** Pops the top value into the table at index under a new integer key, and returns the key. */
	public synchronized int ref(int index) {
		LuaValue table = valueOrNil(index);
		LuaValue v = popValue();
		if (v.isnil()) {
			return -1;
		}
		table.rawset(++lastRef, v);
		return lastRef;
	}

	public void unref(int index, int ref) {
		valueOrNil(index).rawset(ref, LuaValue.NIL);
	}

	/**
	 * Pops a key and pushes the next key and value of the table at index; pushes nothing and
	 * returns false when the table has no more.
	 */
	public boolean next(int index) {
		LuaValue table = valueOrNil(index);
		Varargs n = table.next(popValue());
		if (n.arg1().isnil()) {
			return false;
		}
		push(n.arg1());
		push(n.arg(2));
		return true;
	}

	/**
	 * As Lua 5.1's luaL_register: the table package.loaded[name] (made, with the global tables of
	 * a dotted name, when missing) gets each function under its name, and is left on the stack.
	 */
	public void register(String name, NamedJavaFunction[] functions) {
		LuaValue loaded = globals.get("package").get("loaded");
		LuaValue table = loaded.get(name);
		if (!table.istable()) {
			table = globals;
			for (String part : name.split("\\.")) {
				LuaValue inner = table.get(part);
				if (!inner.istable()) {
					inner = new LuaTable();
					table.set(part, inner);
				}
				table = inner;
			}
			loaded.set(name, table);
		}
		for (NamedJavaFunction f : functions) {
			table.set(f.getName(), wrap(f));
		}
		push(table);
	}

	// ---- running code

	/** Compiles a chunk of Lua text and pushes it as a function. */
	public void load(InputStream in, String chunkname) {
		try {
			push(globals.load(in, "=" + chunkname, "t", globals));
		} catch (LuaError e) {
			throw new LuaRuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Calls the function below the top nargs values with them as arguments; all of them are popped,
	 * and nresults results are pushed.
	 */
	public void call(int nargs, int nresults) {
		List<LuaValue> s = stack();
		int base = s.size() - nargs - 1;
		LuaValue function = s.get(base);
		LuaValue[] args = s.subList(base + 1, s.size()).toArray(new LuaValue[0]);
		s.subList(base, s.size()).clear();
		Varargs results;
		try {
			results = function.invoke(LuaValue.varargsOf(args));
		} catch (LuaError e) {
			throw new LuaRuntimeException(e.getMessage(), e);
		}
		int count = nresults < 0 ? results.narg() : nresults;
		for (int i = 1; i <= count; i++) {
			push(results.arg(i));
		}
	}

	private LuaValue wrap(final JavaFunction function) {
		return new VarArgFunction() {
			@Override
			public Varargs invoke(Varargs args) {
				List<LuaValue> outer = frame.get();
				List<LuaValue> own = new ArrayList<>();
				for (int i = 1; i <= args.narg(); i++) {
					own.add(args.arg(i));
				}
				frame.set(own);
				try {
					int n = function.invoke(LuaState.this);
					return LuaValue.varargsOf(own.subList(own.size() - n, own.size()).toArray(new LuaValue[0]));
				} catch (LuaError e) {
					throw e;
				} catch (RuntimeException e) {
					throw new LuaError(e);
				} finally {
					frame.set(outer);
				}
			}
		};
	}
}
