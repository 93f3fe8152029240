/*
 * Login states of the tunnels session, exposed through tunnelsPhase.
 */
package link.lro.agent

enum class AuthPhase { LoggedOut, LoggingIn, LoggedIn }
