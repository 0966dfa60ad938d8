package com.ralrerio.gcclient;

import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends androidx.databinding.a_2 {
    private static final SparseIntArray emptyLayoutIds;
    static {
        emptyLayoutIds = new SparseIntArray(0);
    }

    @Override
    public List a() {
        // One-element list holding only the base adapters mapper. emptyLayoutIds has no entries.
        ArrayList<androidx.databinding.a_2> result = new ArrayList<>(1);
        result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return result;
    }
}
