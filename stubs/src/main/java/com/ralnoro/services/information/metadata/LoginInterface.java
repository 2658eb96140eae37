/*
 * Stand-in for the metadata server's client API (com.ralnoro.services.information.metadata): a Login (UserID, Password, Domain).
 */
package com.ralnoro.services.information.metadata;

public interface LoginInterface extends MetadataInterface {
}
