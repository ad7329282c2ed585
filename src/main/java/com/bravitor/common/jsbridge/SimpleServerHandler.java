/*
 * Base for bridge handlers: a fixed name that serves as the registry key, plus handle, run for
 * each page call with that name.
 */
package com.bravitor.common.jsbridge;

/**
 * 按名字注册到 {@link JsBridge} 的处理器
 */
public abstract class SimpleServerHandler {

    private final String name;

    public SimpleServerHandler(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public abstract void handle(String data, ServerCallback callBack);
}
