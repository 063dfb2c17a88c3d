package com.oblarel.net.bean;

/**
 * Payload of the city hunter answer to an evaluation request. Only its arrival is used, so it
 * maps no fields.
 */
public class EvaluateDetail {
}
