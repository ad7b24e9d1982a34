package com.jallaza.dash;

public final class R {
    private R() {}
}
