/*
 * Holds SqlTest, which returns zero and changes no state.
 */
package com.calbenex.maps;

public class SqlFuncs {

    public static int SqlTest()
    {
        int no = 0;

        return no;
    }

}
