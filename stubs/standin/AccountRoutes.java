/* Stand-in shop server: the paths of log in, register, passwords, user info (jobs B1-B5). */
package standin;

class AccountRoutes {
	static void register(final ShopServer s) {
	}
}
