/*
 * Empty abstract base type taken as the model argument by service methods.
 */
package com.cyvaria.myhouse1.base.model;

public abstract class Model {
}
