package com.cisco.ngfw.onbox.ssp.converter;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Converter;

/**
 * Custom converter that is implements retrofit internal conversion interface.
 * Converter is used before and after http request is called by retrofit api client.
 * This class wraps object mapper so it is easier to use in different classes
 * that return different entity/pojo classes
 */
public class NGFWResponseBodyConverter<T> implements Converter<ResponseBody, T> {

    private final ObjectMapper mapper;
    private final Class<?> destType;

    NGFWResponseBodyConverter(ObjectMapper mapper, Class<?> destType) {
        this.mapper = mapper;
        this.destType = destType;
    }

    /**
     * Converts HTTP ResponseBody to app entities with object mapping framework provided
     * by custom json converter. In this type of converter this class just opens reader
     * and close the stream when reading is finished
     * @param value             ResponseBody returned by retrofit CallAdapter
     * @return                  POJO ( in another term this is new object instance)
     * @throws IOException      Can happen usually when input make some errors
     */
    @Override
    public T convert(ResponseBody value) throws IOException {
        try {
            // The cast is unchecked; a mismatch between destType and T fails only where the caller
            // uses the result.
            return (T)mapper.readValue(value.charStream(), destType);
        } finally {
            // The body is closed even when mapping throws, so the underlying connection is
            // released on both success and failure.
            value.close();
        }
    }
}
