/*
 * Abstract class with no members, so it cannot be instantiated directly.
 */
package com.caltefen.photoeditor;

public abstract class JsonParsers {
}
