package testing;

/** The contract that TestHookA implements; it declares nothing. */
public interface TestContractA {
}
