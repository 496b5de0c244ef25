package szy.utility;

/**
 * The listener that LiveClient keeps for failed requests.
 */
public interface FailureListener
{
}
