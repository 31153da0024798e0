package androidx.databinding.library.baseAdapters;

import androidx.databinding.DataBinderMapper;

/**
 * Stand-in for the mapper of AndroidX databinding-adapters (served at no version here). It maps
 * no layout.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
}
