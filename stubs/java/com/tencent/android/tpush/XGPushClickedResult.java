// Stand-in for Tencent push's notification click result.
package com.tencent.android.tpush;

/**
 * Keeps only title and content, readable only through toString; Tencent's class also has getters
 * such as getTitle and getContent.
 */
public class XGPushClickedResult {
    private final String title;
    private final String content;

    public XGPushClickedResult(String title, String content) {
        this.title = title;
        this.content = content;
    }

    @Override
    public String toString() {
        return "XGPushClickedResult [title=" + title + ", content=" + content + "]";
    }
}
