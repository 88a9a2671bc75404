/*
 * Non-instantiable holder class, since its only constructor is private.
 */
package com.xiaomi.xshare.common.provider;

public final class BookAccessUtil {
    private BookAccessUtil() {}
}
