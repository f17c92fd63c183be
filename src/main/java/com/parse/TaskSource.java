/*
 * Supplies a Task, with one overload taking a retaining flag.
 */
package com.parse;

/*package*/
interface TaskSource {
    Task getTask(boolean retaining);

    Task getTask();
}
