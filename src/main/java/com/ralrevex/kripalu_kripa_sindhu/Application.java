package com.ralrevex.kripalu_kripa_sindhu;

import p6.a_2;

/**
 * All startup work is left to the superclass.
 */
public class Application extends a_2 {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
