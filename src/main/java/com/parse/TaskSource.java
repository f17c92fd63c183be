package com.parse;

/*package*/
interface TaskSource {
    /**
     * Callers choose whether the returned task is kept.
     */
    abstract Task getTask(boolean retaining);

    abstract Task getTask();
}
