/*
 * Empty final implementation of AuthApiContract that declares no members of its own.
 */
package authclient;

import authapi.AuthApiContract;

public final class AuthApi implements AuthApiContract {
}
