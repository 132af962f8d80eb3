/*
 * Holds one eagerly created registry that owns a metadata source, a cache and a resource for the
 * phone-number metadata path, and hands them out through getters. The constructor also passes the
 * cache and source to further objects built alongside the short-number and alternate-formats
 * paths.
 */
package phone.metadata;

import n2.b_2;

import o2.c_2;
import o2.h_2;
import o2.i_2;
import o2.k_2;

public final class PhoneMetadataRegistry {
    /**
     * Built when the class initializes, so getInstance needs no locking and returns the same
     * object on every call.
     */
    private static final PhoneMetadataRegistry instance = new PhoneMetadataRegistry();
    private final b_2 metadataSource = b_2.a();
    private final n2.a_2 metadataCache = new n2.a_2();
    private final i_2 metadataResource = new i_2("/com/google/i18n/phonenumbers/data/PhoneNumberMetadataProto");

    private PhoneMetadataRegistry() {
        new h_2(this.metadataResource, this.metadataCache, this.metadataSource);
        new i_2("/com/google/i18n/phonenumbers/data/ShortNumberMetadataProto");
        new k_2(this.metadataCache, this.metadataSource);
        new i_2("/com/google/i18n/phonenumbers/data/PhoneNumberAlternateFormatsProto");
        new c_2(this.metadataCache, this.metadataSource);
    }

    public static PhoneMetadataRegistry getInstance() {
        return instance;
    }

    public final n2.a_2 getMetadataCache() {
        return this.metadataCache;
    }

    public final b_2 getMetadataSource() {
        return this.metadataSource;
    }

    public final i_2 getMetadataResource() {
        return this.metadataResource;
    }
}
