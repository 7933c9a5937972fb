package jy.stim;

/** Made by stimgen_dots.prep, which reads nothing from it. */
public class stim_ran {
    public stim_ran() {
    }
}
