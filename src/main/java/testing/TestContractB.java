package testing;

/** The contract that TestHookB implements; it declares nothing. */
public interface TestContractB {
}
