package com.solrivio.nabimp3;

/**
 * Receives the result of a LookupTask on the main thread. A cancelled task never calls it.
 */
interface ActionListener {
    void onActionComplete(Object result);
}
