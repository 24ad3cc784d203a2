package com.cyvaria.myhouse1.app.model;

/**
 * Gson target of the examples/partial_update answer (the view counter), which is not read.
 */
public class Example {

}
