package com.cisco.ngfw.onbox.security;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Chain of all NGFW filters.
 *
 * For a custom filter to be added to the NGFW filter chain, it needs to register a new Spring Bean with custom filter as
 * a bean definition in Spring configuration. As NgfwFilterChain discovers filters registered in the application context,
 * any supplied filter will handle the requests it matches.
 */
public class NgfwFilterChain implements Filter {

    /**
     * Filled once in init(); doFilter relies on init having run, since the list stays null until
     * then.
     */
    private List<NgfwFilter> ngfwFilters;

    @Override
    public void init(FilterConfig filterConfig) {
        ApplicationContext context = WebApplicationContextUtils.getRequiredWebApplicationContext(
                filterConfig.getServletContext());

        // retrieve all filters registered as spring beans
        ngfwFilters = new ArrayList<>(context.getBeansOfType(NgfwFilter.class).values());

        // order filters according to implementation of NgfwFilterOrderDescriptor
        Stream.of(context.getBeanNamesForType(NgfwFilterOrderDescriptor.class)).findFirst().ifPresent(
            beanName -> {
                // Only the first NgfwFilterOrderDescriptor bean name found is used; any further
                // descriptor beans are ignored.
                NgfwFilterOrderDescriptor filterOrderDescriptor =
                        context.getBean(beanName, NgfwFilterOrderDescriptor.class);
                final List<String> filterNames = filterOrderDescriptor.orderFiltersByNames();
                // Maps each filter name to its position, e.g. ["auth", "log"] gives {auth=0,
                // log=1}. Collectors.toMap throws IllegalStateException if the descriptor lists a
                // name twice.
                final Map<String, Integer> nameMap = IntStream.range(0, filterNames.size())
                        .boxed()
                        .collect(Collectors.toMap(filterNames::get, i -> i));

                // Filters missing from the descriptor get the index filterNames.size(), so they
                // sort after all named ones. List.sort is stable, so those keep their bean lookup
                // order.
                ngfwFilters.sort(Comparator.comparingInt(
                        f -> nameMap.getOrDefault(f.getName(), filterNames.size())));
            }
        );
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
        throws IOException, ServletException {
        if (request instanceof HttpServletRequest && response instanceof HttpServletResponse) {

            // collect the filters matching the current http request only
            List<NgfwFilter> matchedFilters = ngfwFilters.stream()
                    .filter(nf -> nf.matches(((HttpServletRequest) request).getRequestURI()))
                    .collect(Collectors.toList());

            // One iterator per request, shared by every step of the inner chain. Each filter that
            // calls chain.doFilter advances it by one. A filter that does not call it ends
            // processing, and the container chain is never reached.
            final Iterator<NgfwFilter> filterIterator = matchedFilters.iterator();

            new FilterChain() {
                private List<NgfwFilter> matchedFiltersInChain = Collections.unmodifiableList(matchedFilters);

                @Override
                public void doFilter(ServletRequest request, ServletResponse response)
                        throws IOException, ServletException {
                    // Reached with nothing left once every matched filter has passed the request
                    // on, or at once when no filter matched.
                    if (filterIterator.hasNext()) {
                        // Passing this as the chain makes the filter's own chain.doFilter call
                        // come back here for the next matched filter.
                        filterIterator.next().doFilter(
                            (HttpServletRequest) request, (HttpServletResponse) response, this);
                    } else {
                        // skip to the real filter chain
                        chain.doFilter(request, response);
                    }
                }
            }.doFilter(request, response);
        }
    }

    @Override
    public void destroy() {
    }
}
