package com.mivorio.dev530702.app1074895;

/**
 * How tracks are played; its ordinal goes in the PLAYER_TYPE extra.
 */
public enum PlayerType { STREAM }
