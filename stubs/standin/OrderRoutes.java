/* Stand-in shop server: the paths of orders (jobs G1-G4). */
package standin;

class OrderRoutes {
	static void register(final ShopServer s) {
	}
}
