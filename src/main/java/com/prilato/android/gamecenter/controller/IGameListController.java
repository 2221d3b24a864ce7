/*
 * An empty interface with no methods, so any class can implement it.
 */
package com.prilato.android.gamecenter.controller;

public interface IGameListController {
}
