package androidx.databinding;

/**
 * The mapper that {@link DataBindingUtil} loads, as the data binding compiler writes it: it joins
 * the app's own mapper (and through it the mappers that one depends on).
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new no.calvadex.mobile.AppDataBinderMapper());
    }
}
