package testing;

/** The contract that TestHookC implements; it declares nothing. */
public interface TestContractC {
}
