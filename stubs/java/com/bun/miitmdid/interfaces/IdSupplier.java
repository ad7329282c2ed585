// Stand-in for the com.bun.miitmdid ad-id SDK's id holder.
package com.bun.miitmdid.interfaces;

public interface IdSupplier {
    String getOAID();
}
