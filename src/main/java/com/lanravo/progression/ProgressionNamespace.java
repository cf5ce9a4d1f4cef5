/*
 * The progression namespaces; the tests expect DefaultPlayerData to refuse updates.
 */
package com.lanravo.progression;

public enum ProgressionNamespace
{
    PlayerData,
    InGameItems,
    DefaultPlayerData
}
