package com.lanravo.model;

/**
 * One error of a server's error body.
 */
public class Error
{
    public String message;
    public String param;
}
