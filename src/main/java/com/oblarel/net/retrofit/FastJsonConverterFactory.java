/*
 * Plugs a converter into Retrofit that turns every response body into the declared return type
 * through FastJsonResponseBodyConverter. Instances come only from create().
 */
package com.oblarel.net.retrofit;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Lets retrofit parse response bodies with fastjson into the declared return type.
 */
public class FastJsonConverterFactory extends Converter.Factory {

    public static FastJsonConverterFactory create() {
        return new FastJsonConverterFactory();
    }

    /**
     * Private, so create() is the only way to get an instance.
     */
    private FastJsonConverterFactory() {
    }

    /**
     * Returns a converter for any type, so Retrofit consults no factory added after this one for
     * response bodies. Request bodies keep Converter.Factory's default of null.
     */
    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations,
                                                            Retrofit retrofit) {
        return new FastJsonResponseBodyConverter<Object>(type);
    }
}
