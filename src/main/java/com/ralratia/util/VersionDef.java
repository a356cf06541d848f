/*
 * Holds a four-part version number, compares two of them part by part, and formats one as dotted
 * text.
 */
package com.ralratia.util;

class VersionDef {
    int v0;
    int v1;
    int v2;
    int v3;

    public boolean is_high_to(final VersionDef ver) {
        boolean res = false;
        do {
            if (v0 != ver.v0) {
                res = (v0 > ver.v0);
                break;
            }

            if (v1 != ver.v1) {
                res = (v1 > ver.v1);
                break;
            }

            if (v2 != ver.v2) {
                res = (v2 > ver.v2);
                break;
            }

            if (v3 != ver.v3) {
                res = (v3 > ver.v3);
                break;
            }
        } while (false);

        return res;
    }

    public String toStr()
    {
        return String.format("%d.%d.%d.%d", v0, v1, v2, v3);
    }
}
