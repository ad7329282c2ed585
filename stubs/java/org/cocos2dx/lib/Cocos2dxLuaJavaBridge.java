// Stand-in for the Cocos2d-x engine's Lua bridge: records what reaches "Lua" instead of calling it.
package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Cocos2dxLuaJavaBridge {

    /** One thing that reached "Lua": kind is "call" (with its value), "retain" or "release". */
    public static final class Entry {
        public final String kind;
        public final int function;
        public final String value;

        Entry(String kind, int function, String value) {
            this.kind = kind;
            this.function = function;
            this.value = value;
        }

        @Override
        public String toString() {
            return value == null ? kind + "(" + function + ")" : kind + "(" + function + ", " + value + ")";
        }
    }

    private static final List<Entry> ENTRIES = new ArrayList<>();
    private static final Map<Integer, Integer> REFS = new HashMap<>();

    /** Hands the string to the Lua function; returns 0. */
    public static synchronized int callLuaFunctionWithString(int luaFunctionId, String value) {
        ENTRIES.add(new Entry("call", luaFunctionId, value));
        return 0;
    }

    /** Returns the function's reference count after the retain. */
    public static synchronized int retainLuaFunction(int luaFunctionId) {
        ENTRIES.add(new Entry("retain", luaFunctionId, null));
        int count = REFS.getOrDefault(luaFunctionId, 1) + 1;
        REFS.put(luaFunctionId, count);
        return count;
    }

    /** Returns the function's reference count after the release (0: gone). */
    public static synchronized int releaseLuaFunction(int luaFunctionId) {
        ENTRIES.add(new Entry("release", luaFunctionId, null));
        int count = Math.max(REFS.getOrDefault(luaFunctionId, 1) - 1, 0);
        REFS.put(luaFunctionId, count);
        return count;
    }

    /** Test hook: everything recorded so far, in order. */
    public static synchronized List<Entry> calls() {
        return new ArrayList<>(ENTRIES);
    }

    /** Test hook: forgets what was recorded. */
    public static synchronized void clear() {
        ENTRIES.clear();
        REFS.clear();
    }
}
