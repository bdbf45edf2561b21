package cg.cz;

/**
 * Tells where the server's WAR lies; the data and config folders are found from it.
 */
public interface IWarPathResolver {
    String ResolveWarPath();
}
