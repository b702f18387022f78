package com.melberen.network.common

/**
 * HTTP methods a model can ask for; FORM_* send form fields, POST/PUT a JSON body.
 */
enum class NetMethod {
    GET,
    POST,
    FORM_POST,
    FORM_PUT,
    PUT,
    DELETE
}
