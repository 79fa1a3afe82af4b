/*
 * Names four task states: pending, running, finished and cancelled.
 */
package com.garvalix.maktaba.sawtiya;

enum TaskState {
	PENDING, RUNNING, FINISHED, CANCELLED
}
