/*
 * Holds one admin's two picked corners, either of which may be null.
 */
package ru.obledex.pointszone;

import org.bukkit.Location;

final class Selection {
    Location first;
    Location second;
}
