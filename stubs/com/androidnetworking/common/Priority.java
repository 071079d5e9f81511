// Replacement for Fast Android Networking's Priority (not served); requests run in arrival order.
package com.androidnetworking.common;

public enum Priority {
	LOW, MEDIUM, HIGH, IMMEDIATE
}
