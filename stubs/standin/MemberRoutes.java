/* Stand-in shop server: the paths of member centre and addresses (jobs C1-C8). */
package standin;

class MemberRoutes {
	static void register(final ShopServer s) {
	}
}
