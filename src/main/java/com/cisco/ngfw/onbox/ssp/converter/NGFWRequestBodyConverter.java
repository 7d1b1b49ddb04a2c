/*
 * Retrofit calls convert for each request-body value. The mapper given to the package-private
 * constructor writes the value to bytes, and the body is always labelled as UTF-8 JSON.
 */
package com.cisco.ngfw.onbox.ssp.converter;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Converter;

/**
 * Counterpart of NGFWResponseBodyConverter: writes a request object as a JSON body with the
 * object mapper of the custom json converter.
 */
public class NGFWRequestBodyConverter<T> implements Converter<T, RequestBody> {

    /**
     * Parsed once and shared by every body this class creates.
     */
    private static final MediaType MEDIA_TYPE = MediaType.parse("application/json; charset=UTF-8");

    private final ObjectMapper mapper;

    NGFWRequestBodyConverter(ObjectMapper mapper) {
        this.mapper = mapper;
    }

    @Override
    public RequestBody convert(T value) throws IOException {
        return RequestBody.create(MEDIA_TYPE, mapper.writeValueAsBytes(value));
    }
}
