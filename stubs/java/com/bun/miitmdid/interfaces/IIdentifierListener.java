// Stand-in for the com.bun.miitmdid ad-id SDK's result listener.
package com.bun.miitmdid.interfaces;

public interface IIdentifierListener {
    void OnSupport(boolean isSupport, IdSupplier idSupplier);
}
