/*
 * Five constants with no fields; GameActivityTest compares GameActivity's gameState field against
 * DollScanning.
 */
package io.telrivia.greenlightredlight.activity;

/** The phases of a round, from waiting for the player's face to its end. */
public enum GameState {
    WaitingFace,
    DollIdle,
    DollScanning,
    GameOver,
    GameFinish
}
