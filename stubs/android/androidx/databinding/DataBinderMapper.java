package androidx.databinding;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for AndroidX data binding's DataBinderMapper (databinding-runtime is served at no
 * version here). A mapper hands on the mappers it depends on; this base has none.
 */
public abstract class DataBinderMapper {
    public List<DataBinderMapper> collectDependencies() {
        return Collections.emptyList();
    }
}
