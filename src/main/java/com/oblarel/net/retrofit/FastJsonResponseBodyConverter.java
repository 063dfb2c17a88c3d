/*
 * Retrofit response converter that reads the whole response body as a string and parses it with
 * fastjson into the Type given to its package-private constructor.
 */
package com.oblarel.net.retrofit;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;

import retrofit2.Converter;

public class FastJsonResponseBodyConverter<T> implements Converter<ResponseBody, T> {
    private Type type;

    @Override
    public T convert(ResponseBody value) throws IOException {
        return parseBody(value);
    }

    FastJsonResponseBodyConverter(Type type) {
        this.type = type;
    }

    public T parseBody(ResponseBody body) throws IOException {
        return JSON.parseObject(body.string(), type);
    }
}
