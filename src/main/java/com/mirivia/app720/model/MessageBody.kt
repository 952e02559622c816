/*
 * Wraps a single read-only string body.
 */
package com.mirivia.app720.model

class MessageBody(val body:String) {
}
