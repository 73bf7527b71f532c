/*
 * Holds two flags: whether work finished and whether it succeeded.
 */
package com.yunos.ad.client;

public class GetViewResult {
    public boolean isFinished;
    public boolean isSucc;
}
