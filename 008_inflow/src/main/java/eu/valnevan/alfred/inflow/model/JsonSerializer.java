/*
 * Wraps one Jackson ObjectMapper per instance and passes read and write calls through to it, so
 * every call on an instance shares one configuration. The constructor registers the Jdk8Module,
 * which lets Jackson handle Optional values such as those NodeContent returns. Each added
 * serializer or deserializer goes in its own SimpleModule on that same mapper, so it changes how
 * all the read and write methods behave.
 */
package eu.valnevan.alfred.inflow.model;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class JsonSerializer {

    /**
     * Never reassigned; getMapper returns this same object, so setup done through it also applies
     * to the wrapper's methods.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    public JsonSerializer() {
        init();
    }

    private void init() {
        registerModule(new Jdk8Module());
    }

    public void registerModule(com.fasterxml.jackson.databind.Module module) {
        getMapper().registerModule(module);
    }

    /**
     * Wraps the one deserializer in a fresh SimpleModule before registering it on the shared
     * mapper.
     */
    public <T> void addDeserializer(Class<T> type, JsonDeserializer<? extends T> deserializer) {
        SimpleModule simpleModule = new SimpleModule();
        simpleModule.addDeserializer(type, deserializer);
        getMapper().registerModule(simpleModule);
    }

    public <T> void addSerializer(Class<? extends T> type, com.fasterxml.jackson.databind.JsonSerializer<T> serializer) {
        SimpleModule simpleModule = new SimpleModule();
        simpleModule.addSerializer(type, serializer);
        getMapper().registerModule(simpleModule);
    }

    public <T> void writeValue(OutputStream stream, T doc) throws IOException {
        getMapper().writeValue(stream, doc);
    }

    public <T> String writeValueAsString(T doc) throws JsonProcessingException {
        return getMapper().writeValueAsString(doc);
    }

    public <T> T readValue(String serialized, Class<T> aClass) throws IOException {
        return getMapper().readValue(serialized, aClass);
    }

    public <T> T readValue(String serialized, TypeReference<T> typeReference) throws IOException {
        return getMapper().readValue(serialized, typeReference);
    }

    public <T> T readValue(InputStream inputStream, Class<T> aClass) throws IOException {
        return getMapper().readValue(inputStream, aClass);
    }

    public <T> T readValue(InputStream inputStream, TypeReference<T> typeReference) throws IOException {
        return getMapper().readValue(inputStream, typeReference);
    }

    /**
     * Callers may configure the mapper directly; those changes reach every method of this
     * instance.
     */
    public ObjectMapper getMapper() {
        return mapper;
    }
}
