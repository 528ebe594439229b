package com.dorrobex.app.ui.json;

import java.util.LinkedHashMap;

/**
 * A JSON object as a map of names to values, kept in the order they are put.
 */
public class JsonObjectMap extends LinkedHashMap<String, Object> {

}
