package com.kakao.util.exception;

/**
 * Stand-in for the Kakao SDK's KakaoException: the error handed to a failed session callback.
 */
public class KakaoException extends RuntimeException {

    public KakaoException(String message) {
        super(message);
    }
}
