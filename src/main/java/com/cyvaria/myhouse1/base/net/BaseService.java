package com.cyvaria.myhouse1.base.net;

public interface BaseService {
    /**
     * Empty nested abstract class; the interface declares no methods.
     */
    abstract class ENDPOINT {
    }
}
