/*
 * Declares a contract exposing a Kafka topic name and a read-only flag.
 */
package com.meltatia.common;

public interface KafkaTopic {
    public String topic();

    public boolean isReadOnly();
}
