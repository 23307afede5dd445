/*
 * Common lockable base for media tracks; it adds no members of its own.
 */
package sk.garrizo.artcodeapps.synclib.model.base;

public abstract class MediaTrack extends LockableModel {
}
