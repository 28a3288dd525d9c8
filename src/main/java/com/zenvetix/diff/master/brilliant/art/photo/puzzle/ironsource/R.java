package com.zenvetix.diff.master.brilliant.art.photo.puzzle.ironsource;

public final class R {
    private R () { }
}
